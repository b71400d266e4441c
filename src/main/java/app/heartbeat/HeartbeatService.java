/*
 * Declares the heartbeat check and its four possible outcomes, each carrying a fixed numeric code.
 */
package app.heartbeat;

public interface HeartbeatService {

    public enum HeartbeatType {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        /**
         * COMBINED's code 3 equals SDK's 1 plus GLOBAL's 2.
         */
        COMBINED(3);
        
        private final int code;

        private HeartbeatType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    HeartbeatService.HeartbeatType checkHeartbeat(String id);
}
