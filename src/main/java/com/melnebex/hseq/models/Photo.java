package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * One photo of a news photo gallery, stored through ActiveAndroid. deviceUrl is the image sized
 * for the grid, originalUrl the full image.
 */
@Table(name = "Photos")
public class Photo extends Model {

	public String photoId;
	public String photogalleryId;
	public String title;
	public String deviceUrl;
	public String originalUrl;
	public Date creationDate;

	public Photo() {
		super();
	}
}
