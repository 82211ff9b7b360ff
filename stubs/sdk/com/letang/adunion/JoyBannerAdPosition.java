// Stand-in for the ad network's banner positions (the network is not served): the two the activities use.
package com.letang.adunion;

public enum JoyBannerAdPosition {
	POS_LEFT_TOP,
	POS_LEFT_BOTTOM
}
