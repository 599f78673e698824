// Part of the stand-in REST host (see StubApiServer): the endpoints of bees, actuators and IR (jobs E).
package stubserver;

final class BeeEndpoints {

    private BeeEndpoints() {
    }

    static void register(StubApiServer s) {
    }
}
