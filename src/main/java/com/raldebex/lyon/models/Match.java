/*
 * Carries one calendar entry with every field that DataProvider writes to the matches table, all
 * set once in the constructor. The scores are Integer, so they can be null, and compareTo orders
 * entries by date ascending.
 */
package com.raldebex.lyon.models;

import java.util.Date;

/**
 * A match of the calendar: a result once nbButClubDomicile is set, else a fixture. Sorted by date.
 */
public class Match implements Comparable<Match> {
	/**
	 * Reference that incidents point back to through their matchRef.
	 */
	private Integer ref;
	private String journee;
	private Date date;
	private String clubDomicile;
	private String clubExterieur;
	/**
	 * Home goal count; the class comment's split between result and fixture rests on whether this
	 * is null.
	 */
	private Integer nbButClubDomicile;
	private Integer nbButClubExterieur;
	/**
	 * A second date kept alongside date; compareTo uses only date.
	 */
	private Date dateMatchReporte;
	private String tv;
	private String competition;

	public Match(Integer ref, String journee, Date date, String clubDomicile, String clubExterieur,
			Integer nbButClubDomicile, Integer nbButClubExterieur, Date dateMatchReporte, String tv, String competition) {
		this.ref = ref;
		this.journee = journee;
		this.date = date;
		this.clubDomicile = clubDomicile;
		this.clubExterieur = clubExterieur;
		this.nbButClubDomicile = nbButClubDomicile;
		this.nbButClubExterieur = nbButClubExterieur;
		this.dateMatchReporte = dateMatchReporte;
		this.tv = tv;
		this.competition = competition;
	}

	public Integer getRef() {
		return ref;
	}

	public String getJournee() {
		return journee;
	}

	public Date getDate() {
		return date;
	}

	public String getClubDomicile() {
		return clubDomicile;
	}

	public String getClubExterieur() {
		return clubExterieur;
	}

	public Integer getNbButClubDomicile() {
		return nbButClubDomicile;
	}

	public Integer getNbButClubExterieur() {
		return nbButClubExterieur;
	}

	public Date getDateMatchReporte() {
		return dateMatchReporte;
	}

	public String getTv() {
		return tv;
	}

	public String getCompetition() {
		return competition;
	}

	/**
	 * Ascending by date only, so two matches on the same date compare equal whatever their ref. A
	 * null date throws NullPointerException.
	 */
	@Override
	public int compareTo(Match another) {
		return date.compareTo(another.date);
	}
}
