package caching;

import java.util.HashMap;

/**
 * Content built once and kept for reuse, keyed by the reference key of its collection and book.
 */
public class ContentCache extends HashMap {
}
