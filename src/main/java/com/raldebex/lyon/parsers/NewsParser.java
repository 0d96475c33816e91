/*
 * Fetches one page of the news feed as XML, with the device language and the page number in the
 * query. The page is parsed with the platform DOM parser, and every item element is mapped to an
 * RssItem.
 */
package com.raldebex.lyon.parsers;

import android.content.Context;

import com.raldebex.lyon.models.RssItem;
import com.raldebex.lyon.utils.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the news of the club's server, one page of ten at a time.
 */
public class NewsParser {

	/**
	 * Network errors come as IOException; a reply that is no news XML throws the parser's own
	 * exception.
	 */
	public static List<RssItem> getArticles(Context context, int page) throws Exception {
		// The language comes from Util.getLanguage, for example fr on a French device; page is
		// passed through unchanged.
		URL url = new URL("https://api.example/secure/getNews?api_version=2&club=ol&language=" + Util.getLanguage(context) + "&page=" + page);
		// getElementsByTagName searches every descendant of the root, so item elements are found
		// at any depth, in document order.
		NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream())
				.getDocumentElement().getElementsByTagName("item");
		List<RssItem> list = new ArrayList<RssItem>();
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			// new Date(String) parses the pubDate text with the legacy Date parser. Text it cannot
			// parse throws IllegalArgumentException, which fails the whole page.
			list.add(new RssItem(text(item, "title"), text(item, "description"), new Date(text(item, "pubDate")),
					text(item, "link"), text(item, "site"), text(item, "image")));
		}
		return list;
	}

	/**
	 * Returns the text of the first matching descendant, or null when the item lacks that tag, so
	 * an item without an image tag gets a null image.
	 */
	private static String text(Element item, String tag) {
		NodeList nodes = item.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}
}
