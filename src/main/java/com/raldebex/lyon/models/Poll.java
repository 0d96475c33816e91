/*
 * Holds one poll with its author, creation date, last-comment date, vote counts and comment count,
 * all fixed by the constructor. DataProvider.addPoll writes these fields to the polls table.
 */
package com.raldebex.lyon.models;

import java.util.Date;

/**
 * A poll of the community. Sorted newest first.
 */
public class Poll implements Comparable<Poll> {
	private String id;
	private String user;
	private String title;
	private Date date;
	private Date lastComment;
	/**
	 * Counts for the three vote choices; NetworkTest checks that a vote of -1 leaves iDislikeNum
	 * at 2 in the server's first poll row.
	 */
	private Integer iLikeNum;
	private Integer iDislikeNum;
	private Integer iDontcareNum;
	private Integer nbComments;

	public Poll(String id, String user, String title, Date date, Date lastComment, Integer iLikeNum,
			Integer iDislikeNum, Integer iDontcareNum, Integer nbComments) {
		this.id = id;
		this.user = user;
		this.title = title;
		this.date = date;
		this.lastComment = lastComment;
		this.iLikeNum = iLikeNum;
		this.iDislikeNum = iDislikeNum;
		this.iDontcareNum = iDontcareNum;
		this.nbComments = nbComments;
	}

	public String getId() {
		return id;
	}

	public String getUser() {
		return user;
	}

	public String getTitle() {
		return title;
	}

	public Date getDate() {
		return date;
	}

	public Date getLastComment() {
		return lastComment;
	}

	public Integer getILikeNum() {
		return iLikeNum;
	}

	public Integer getIDislikeNum() {
		return iDislikeNum;
	}

	public Integer getIDontcareNum() {
		return iDontcareNum;
	}

	public Integer getNbComments() {
		return nbComments;
	}

	/**
	 * Descending by date, newest first, ignoring lastComment. A null date throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(Poll another) {
		return another.date.compareTo(date);
	}
}
