/*
 * Holds the game's achievement and leaderboard lists in static fields shared across the app, with
 * linear lookups by id. A null list counts as empty, and a missing id returns null.
 */
package com.wiyun.game;

import com.wiyun.game.model.entity.Achievement;
import com.wiyun.game.model.entity.Leaderboard;

import java.util.List;

class GameDataCache {
	static List<Achievement> achievements;
	static List<Leaderboard> leaderboards;
	
	static Achievement findAchievement(String id) {
		if (achievements != null) {
			for (Achievement a : achievements) {
				// Compares with the stored id's equals, so a null id argument finds nothing.
				if (a.getId().equals(id)) return a;
			}
		}
		
		return null;
	}

	static void setAchievements(List<Achievement> as) {
		achievements = as;
	}

	static boolean hasAchievements() {
		return achievements != null && !achievements.isEmpty();
	}

	static int getLeaderboardCount() {
		return leaderboards == null ? 0 : leaderboards.size();
	}

	static Leaderboard findLeaderboard(String id) {
		if (leaderboards != null) {
			for (Leaderboard l : leaderboards) {
				if (l.getId().equals(id)) return l;
			}
		}

		return null;
	}

	static void setLeaderboards(List<Leaderboard> ls) {
		leaderboards = ls;
	}
}
