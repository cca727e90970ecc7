/*
 * Stand-in for the app's backend (the real server cannot be had here): a refused request.
 */
package stub.server;

/**
 * Thrown by an endpoint to answer a non-zero code with a readable desc (1 = refused, 901 = not logged in,
 * 913 = driver not validated).
 */
final class Refusal extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int code;

    Refusal(int code, String desc) {
        super(desc);
        this.code = code;
    }

    Refusal(String desc) {
        this(1, desc);
    }
}
