/*
 * Pairs a news site key with a name; only the site can be read back, through getSite.
 */
package com.raldebex.lyon.models;

/**
 * A site that news come from.
 */
public class Source {
	private String site;
	private String name;

	public Source(String site, String name) {
		this.site = site;
		this.name = name;
	}

	public String getSite() {
		return site;
	}
}
