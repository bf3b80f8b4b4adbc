package unnamed;

/**
 * Passed when a delivery completes; the service reads nothing from it.
 */
public class ErrorInfo {
}
