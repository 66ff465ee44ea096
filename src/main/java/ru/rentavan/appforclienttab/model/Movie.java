/*
 * Plain mutable holder for one list row's title, thumbnail URL, rating, year and genre list,
 * filled through setters and read by CustomListAdapter.
 */
package ru.rentavan.appforclienttab.model;

import java.util.ArrayList;

/** One dish of a company's menu. */
public class Movie {
	private String title, thumbnailUrl, rating, year;
	/**
	 * The same list object is stored and returned, so a caller that changes it changes this item.
	 * It stays null until setGenre is called.
	 */
	private ArrayList<String> genre;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getRating() {
		return rating;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}

	public ArrayList<String> getGenre() {
		return genre;
	}

	public void setGenre(ArrayList<String> genre) {
		this.genre = genre;
	}
}
