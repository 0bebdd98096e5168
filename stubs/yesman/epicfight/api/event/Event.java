// Stand-in for Epic Fight's Event: only the members this mod looks up reflectively.
package yesman.epicfight.api.event;

public class Event {
    private boolean canceled;

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
