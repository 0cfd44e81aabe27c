package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * A news photo gallery, stored through ActiveAndroid; its photos are Photo rows with the same
 * photogalleryId.
 */
@Table(name = "Photogalleries")
public class Photogallery extends Model {

	public String photogalleryId;
	public String title;

	public Photogallery() {
		super();
	}
}
