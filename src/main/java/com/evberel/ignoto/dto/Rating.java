package com.evberel.ignoto.dto;

// The body of a "ratings" message: the user's own rating (left) and the stranger's (right).
public class Rating {

	private Score left;
	private Score right;

	public Score getLeft() {
		return left;
	}

	public Score getRight() {
		return right;
	}

	public static class Score {
		private String value;
		private String userId;

		public String getValue() {
			return value;
		}

		public String getUserId() {
			return userId;
		}
	}
}
