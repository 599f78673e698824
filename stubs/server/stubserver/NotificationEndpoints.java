// Part of the stand-in REST host (see StubApiServer): the endpoints of notifications, push and widgets (jobs G).
package stubserver;

final class NotificationEndpoints {

    private NotificationEndpoints() {
    }

    static void register(StubApiServer s) {
    }
}
