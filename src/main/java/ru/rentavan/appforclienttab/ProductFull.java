/*
 * Shows one product's title, description, price with delivery text, and photo. onCreate takes the
 * product id and title from the launching Intent and starts SendRequestToServer. That task posts
 * the stored phone and the product id, then saves the reply fields in activity fields. Its
 * onPostExecute displays the text and starts LoadImage with photo_url; LoadImage downloads and
 * decodes the bitmap, shows it and dismisses pDialog. prGO passes the product id on to TaxiOrder.
 */
package ru.rentavan.appforclienttab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductFull extends Activity {

    private static final String TAG_STATUS = "status";
    private static final String TAG_PRODUCT_D = "description";
    private static final String TAG_PHOTO_URL = "photo_url";
    private static final String TAG_PRODUCT_PRICE = "price";
    private static final String TAG_DOSTAVKA = "dostavka";

    Bitmap bitmap;
    private ImageView imgView;
    private ProgressDialog pDialog;

    String product;
    TextView tvtitle;
    String title;

    TextView tvDesc;
    TextView tvprice;

    String status;
    String product_descrip;
    String price;
    String photo_url;
    String dostavka;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_full);

        // The launching Intent must carry extras; otherwise getExtras() returns null and this line
        // throws. A missing "id" key only gives null.
        product = getIntent().getExtras().getString("id");

        title=getIntent().getExtras().getString("title");

        // Locate the ImageView
        imgView = (ImageView) findViewById(R.id.imageFoto);

        tvDesc=(TextView) findViewById(R.id.tv_desc);
        tvprice=(TextView) findViewById(R.id.tvPrice);

        pDialog = new ProgressDialog(this);

        tvtitle=(TextView) findViewById(R.id.tvtatle);
        tvtitle.setText(title);

        new SendRequestToServer().execute();

    }

    /**
     * Opens TaxiOrder with type "product" and this product's id, then closes this screen.
     */
    public void prGO(View view) {
        Intent Place = new Intent(this, TaxiOrder.class);
        Place.putExtra("type","product");
        Place.putExtra("productId", product);
        startActivity(Place);
        finish();
    }

    private class LoadImage extends AsyncTask<String, String, Bitmap> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        protected Bitmap doInBackground(String... args) {
            try {
                // Any exception here, including a null or malformed photo_url or a network
                // failure, is caught and leaves bitmap unchanged. decodeStream yields null for
                // data it cannot decode.
                InputStream in = (InputStream)new URL(args[0]).getContent();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is both stored in the bitmap field and returned to onPostExecute.
            return bitmap;
        }

        protected void onPostExecute(Bitmap image) {

            // Both branches dismiss the dialog; a null image also shows the error toast.
            if(image != null){
                imgView.setImageBitmap(image);
                pDialog.dismiss();

            }else{

                pDialog.dismiss();
                Toast.makeText(ProductFull.this, "Image Does Not exist or Network Error", Toast.LENGTH_SHORT).show();

            }
        }
    }

    private class SendRequestToServer extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            SharedPreferences p = getApplicationContext().getSharedPreferences("userinfo", Context.MODE_PRIVATE);

            // Making a request to url and getting response
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // Sends null as the phone when "user_phone" is not stored.
            params.add(new BasicNameValuePair("phone", p.getString("user_phone", null)));

            params.add(new BasicNameValuePair("product", product));

            String url = "http://service.example/t/api/productId.php";
            String jsonStr = sh.makeServiceCall(url, 2, params);

            if (jsonStr != null) {
                try {
                    Log.e("Хрень от Pfghjc", jsonStr);
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    status = jsonObj.getString(TAG_STATUS);

                    // The four fields are set only when status is "good". They are read in order,
                    // so a missing key throws and leaves that field and every later one null. For
                    // example, if "price" is missing, description is set but price, photo_url and
                    // dostavka stay null.
                    if(status.equals("good")) {
                         product_descrip = jsonObj.getString(TAG_PRODUCT_D);
                         price = jsonObj.getString(TAG_PRODUCT_PRICE);
                         photo_url = jsonObj.getString(TAG_PHOTO_URL);
                         dostavka=jsonObj.getString(TAG_DOSTAVKA);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            tvDesc.setText(product_descrip);
            // With price "500", the text is the price line, a blank line, then the dostavka text.
            tvprice.setText("Цена "+price+" руб \n\n"+dostavka);
            // photo_url is still null if the request failed; LoadImage then catches the URL error
            // and shows the toast.
            new LoadImage().execute(photo_url);


        }
    }
}
