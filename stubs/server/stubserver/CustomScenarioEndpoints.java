// Part of the stand-in REST host (see StubApiServer): the endpoints of custom scenarios (job D4).
package stubserver;

final class CustomScenarioEndpoints {

    private CustomScenarioEndpoints() {
    }

    static void register(StubApiServer s) {
    }
}
