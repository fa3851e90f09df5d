/*
 * The join kinds; for LEFT, RIGHT and FULL, a JoinFunction may get a null side.
 */
package kd.bos.algox;

public enum JoinType {
	INNER, LEFT, RIGHT, FULL
}
