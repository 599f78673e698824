// Part of the stand-in REST host (see StubApiServer): the endpoints of main shell: profile, linked devices, savings (jobs C).
package stubserver;

final class ShellEndpoints {

    private ShellEndpoints() {
    }

    static void register(StubApiServer s) {
    }
}
