// Part of the stand-in REST host (see StubApiServer): the endpoints of setup wizard and gates (jobs B).
package stubserver;

final class GateEndpoints {

    private GateEndpoints() {
    }

    static void register(StubApiServer s) {
    }
}
