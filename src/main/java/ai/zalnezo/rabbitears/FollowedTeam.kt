/*
 * Holds one followed team by league, team id, display name and abbreviation.
 */
package ai.zalnezo.rabbitears

data class FollowedTeam(val league: String, val teamId: String, val name: String, val abbreviation: String)
