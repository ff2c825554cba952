package com.selrebex.moments.model;

/**
 * The empty answer of a post.
 */
public class NoContent {
}
