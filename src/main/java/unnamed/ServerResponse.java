package unnamed;

/**
 * Passed with each arrived push message; the service reads nothing from it.
 */
public class ServerResponse {
}
