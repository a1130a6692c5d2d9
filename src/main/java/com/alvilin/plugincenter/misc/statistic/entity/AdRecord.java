package com.alvilin.plugincenter.misc.statistic.entity;

/**
 * An ad_count session: the fields of its events, kept in memory and posted at once. Unlike a
 * CustomRecord it needs no stat_id.
 */
public class AdRecord extends CustomRecord {

	@Override
	public boolean isValid() {
		return !isEmptyString(getId());
	}
}
