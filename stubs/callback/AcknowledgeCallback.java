package callback;

/**
 * Stand-in for the Play billing library's acknowledge listener, which declares nothing the app
 * calls.
 */
public interface AcknowledgeCallback {
}
