// Part of the stand-in REST host (see StubApiServer): the endpoints of IoT bees, pins, charts and the weather/place service (jobs F).
package stubserver;

final class VirtualBeeEndpoints {

    private VirtualBeeEndpoints() {
    }

    static void register(StubApiServer s) {
    }
}
