/*
 * Holds one match incident, tied to its match by matchRef, the column that DataProvider filters on
 * for incidents/<matchRef>.
 */
package com.raldebex.lyon.models;

/**
 * Something that happened in a match: a goal, a card, a change of players. Sorted by minute.
 */
public class Incident implements Comparable<Incident> {
	private Integer matchRef;
	private String type;
	private String info;
	private String player;
	private String playerOut;
	private Integer minute;
	private Integer team;

	public Incident(Integer matchRef, String type, String info, String player, String playerOut, Integer minute, Integer team) {
		this.matchRef = matchRef;
		this.type = type;
		this.info = info;
		this.player = player;
		this.playerOut = playerOut;
		this.minute = minute;
		this.team = team;
	}

	public Integer getMatchRef() {
		return matchRef;
	}

	public Integer getMinute() {
		return minute;
	}

	/**
	 * Ascending minute order, so minutes 40, 12 and 75 sort to 12, 40, 75. Integer comparison
	 * unboxes, so a null minute on either side throws.
	 */
	@Override
	public int compareTo(Incident another) {
		return minute.compareTo(another.minute);
	}
}
