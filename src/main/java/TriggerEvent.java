public class TriggerEvent {
    public int code = -1;
    public int arg;
    public short targetId = -1;
    public byte triggerState;
    public int triggerMask;
    public int targetX;
    public int targetY;
    public int next = -1;
}
