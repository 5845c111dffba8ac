/*
 * Models a result as empty, absent, or a success carrying an OutcomeValue.
 */
package app.outcome

import model.OutcomeValue

/**
 * Sealed, so a `when` over these three cases needs no else branch.
 */
sealed class Outcome {
    object Empty : Outcome()
    object Absent : Outcome()
    class Success(val value: OutcomeValue): Outcome()
}
