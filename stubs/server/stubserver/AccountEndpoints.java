// Part of the stand-in REST host (see StubApiServer): the endpoints of start, sign-in and accounts (jobs A).
package stubserver;

final class AccountEndpoints {

    private AccountEndpoints() {
    }

    static void register(StubApiServer s) {
    }
}
