package model;

/**
 * A visitor's answer: go on with the traversal, or stop it.
 */
public enum TraversalResult {
  CONTINUE,
  STOP
}
