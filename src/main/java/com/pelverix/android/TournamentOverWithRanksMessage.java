package com.pelverix.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tournament Over message. The body of the message consists of the scores and the ranks of the players.
 * @internal
 *
 */
final class TournamentOverWithRanksMessage extends TablerMessage {

	/**
	 * Tournament scores.
	 */
    private Map<String, Object> scores = new HashMap<String, Object>();
    
    /**
     * Tournament ranks.
     */
    private List<String> ranks = new ArrayList<String>();

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("NPTablerMessageTournamentOverWithRanks [_scores=");
        builder.append(scores);
        builder.append(", _ranks=");
        builder.append(ranks);
        builder.append("]");
        return builder.toString();
    }

	/**
	 * The header is fixed. Scores and ranks start empty rather than null until a setter replaces
	 * them.
	 */
	public TournamentOverWithRanksMessage() {
		super(MessageType.TournamentOverWithRanks);
	}

	/**
	 * Set the tournament scores.
	 *
	 * @param scores Tournament scores.
	 */
    public final void setScores(Map<String, Object> scores) {
		this.scores = scores;
	}

    /**
     * Set the tournament ranks.
     *
     * @param ranks Tournament ranks.
     */
	public final void setRanks(List<String> ranks) {
		this.ranks = ranks;
	}

	@Override
	public final int compareTo(final TablerMessage other) {
        TournamentOverWithRanksMessage self = this;

        TournamentOverWithRanksMessage msg = (TournamentOverWithRanksMessage) other;
        // Ranks decide before scores. Rank lists of different length decide by size; otherwise the
        // first differing rank string decides. Scores are checked only for keys of this message.
        int[] results = new int[] {
                compareLists(self.ranks, msg.ranks),
                compareMaps(self.scores, msg.scores)
            };
        return compareIntArrays(results);
	}

}
