/*
 * Stand-in for the outside ad and offer-wall SDK (no registry serves it): the callback through which
 * AppConnect.getPoints answers the points balance.
 */
package com.sysavik.wp;

public interface UpdatePointsNotifier {
	void getUpdatePoints(String name, int pointTotal);

	void getUpdatePointsFailed(String name);
}
