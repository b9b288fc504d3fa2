/**
 * an event: the trigger that every unit carries, and a node of a scripted path in
 * Battlefield.actions. code is what happens (-1 none; the negative codes are the session's
 * handleEvent cases, 1..101 mark that task node done), arg its parameter and targetId the unitId
 * it acts on (-1 the unit that fired it). triggerState is 0 off, 1 armed, 2 fired or held, 3 fire
 * once, and 4/5 while a contact holds or has just ended. triggerMask is the condition that the
 * session's checkCondition tests. A path node adds the point to walk to (targetX, targetY) and the
 * index of the next node (-1 for the end).
 */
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
