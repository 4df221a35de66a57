package com.wiyun.game;

import com.wiyun.game.model.entity.Achievement2;
import com.wiyun.game.model.entity.Leaderboard2;

import java.util.List;

/**
 * Static, process-wide lists of achievements and leaderboards. Null means not yet loaded, which is
 * different from an empty list.
 */
class GameDataCache {
	static List<Achievement2> achievements;
	static List<Leaderboard2> leaderboards;
	
	/**
	 * Returns the first entry whose id matches, or null when nothing matches or nothing is loaded.
	 */
	static Achievement2 findAchievement(String id) {
		if (achievements != null) {
			for (Achievement2 a : achievements) {
				if (a.getId().equals(id)) return a;
			}
		}
		
		return null;
	}

	static void setAchievements(List<Achievement2> as) {
		achievements = as;
	}

	static boolean hasAchievements() {
		return achievements != null && !achievements.isEmpty();
	}

	/**
	 * Returns 0 when nothing is loaded.
	 */
	static int getLeaderboardCount() {
		return leaderboards == null ? 0 : leaderboards.size();
	}

	static Leaderboard2 findLeaderboard(String id) {
		if (leaderboards != null) {
			for (Leaderboard2 l : leaderboards) {
				if (l.getId().equals(id)) return l;
			}
		}

		return null;
	}

	static void setLeaderboards(List<Leaderboard2> ls) {
		leaderboards = ls;
	}
}
