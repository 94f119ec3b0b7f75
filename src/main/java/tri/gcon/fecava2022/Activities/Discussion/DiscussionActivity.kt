/*
 * Reuses the whole live questions screen; only the path prefix of every list and send request
 * differs.
 */
package tri.gcon.fecava2022.Activities.Discussion

import tri.gcon.fecava2022.Activities.LiveQuestions.LiveQuestionsActivity

/**
 * A presentation's discussion: the live questions screen on the discussion endpoints.
 */
class DiscussionActivity : LiveQuestionsActivity() {
    override val endpoint = "discussion"
}
