package com.wiyun.offer.model;

public class OfferConstants {
	/**
	 * The same parser as {@link com.wiyun.offer.model.parser.OfferParser}, under the name Offer uses.
	 */
	public static class OfferParser extends com.wiyun.offer.model.parser.OfferParser {
	}
}
