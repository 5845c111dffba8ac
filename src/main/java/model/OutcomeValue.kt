package model

/**
 * The value that a successful Outcome carries.
 */
interface OutcomeValue
