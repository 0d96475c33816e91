/*
 * Holds one news article as built by NewsParser, with fixed fields whose getters
 * DataProvider.addRss copies into the rss table.
 */
package com.raldebex.lyon.models;

import java.util.Date;

/**
 * A news article. Sorted newest first.
 */
public class RssItem implements Comparable<RssItem> {
	private String title;
	private String description;
	/**
	 * Publication time, and the only field that the ordering looks at.
	 */
	private Date pubDate;
	private String link;
	private String site;
	private String image;

	public RssItem(String title, String description, Date pubDate, String link, String site, String image) {
		this.title = title;
		this.description = description;
		this.pubDate = pubDate;
		this.link = link;
		this.site = site;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public String getLink() {
		return link;
	}

	public String getSite() {
		return site;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Reverses the order on pubDate so that sorting yields the newest first. A null pubDate throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(RssItem another) {
		return another.pubDate.compareTo(pubDate);
	}
}
