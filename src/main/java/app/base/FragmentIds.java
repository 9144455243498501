package app.base;

/**
 * Hands out the ids that tell apart the fragment instances of a run.
 */
public class FragmentIds {
    private static int lastId = 0;

    /**
     * A fresh id each call.
     */
    public static synchronized int next() {
        // This is synchronized, so two threads never get the same id; ids start again at 1 in each
        // process.
        return ++lastId;
    }
}
