package com.melnebex.hseq.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Table;

/**
 * The about text of the info screen in one language ("en", "no"), stored through ActiveAndroid.
 */
@Table(name = "Infotexts")
public class Infotext extends Model {

	public String language;
	public String content;

	public Infotext() {
		super();
	}
}
