// Part of the stand-in REST host (see StubApiServer): the endpoints of dashboard, scenarios and pending commands (jobs D1-D3, D5).
package stubserver;

final class ScenarioEndpoints {

    private ScenarioEndpoints() {
    }

    static void register(StubApiServer s) {
    }
}
