package yads

/**
 * What a caller of an initializer is to do; each initializer extends it with its own plans.
 */
abstract class RunPlan
