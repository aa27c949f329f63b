/*
 * Builds the actions sent to devices: each concrete action passes its type code up the chain of
 * abstract classes to Action.type and carries its payload as a Message2 body, a Transform or a
 * ready frame. The power, group and slot payloads write one to three bytes through BufProcessor in
 * encodeBody, and the power and slot bodies read back only their first byte in decodeBody.
 * RGBCWContext builds a program of light steps in which each new node is linked to the one before
 * and takes the program's flags, so steps must be added in playing order.
 */
package com.ws.up.frame.actions;

import com.ws.up.base.protocol.BufProcessor;
import com.ws.up.base.protocol.BufProcessor.Transform;
import com.ws.up.base.protocol.Message2;
import com.ws.up.base.protocol.Message2.Wrapper.IntField;
import com.ws.up.base.protocol.Message2.Wrapper.RgbcwProgram;
import com.ws.up.base.protocol.Message2.Wrapper.RgbcwProgram.RgbcwNode;
import com.ws.up.frame.network.DeviceTimers.Device;
import com.ws.utils.Util;

import java.util.List;

/**
 * Actions sent to devices. Each action has a type code that picks its payload in the device
 * protocol: 0 power, 3 RGBCW sequence, 4 group slot, 5 level, 6 scene slot, 7 timer, 15 ready
 * frame, 128 and up resolved per device.
 * The root has the names its callers give it, one under the other:
 * Action, BaseAction, ActionRecord, BaseContext, ActionValue; every concrete action is all of them.
 */
public class ActContext {

    public static abstract class Action {
        /**
         * Held as a byte, so codes from 128 up read back negative: DynamicAction's 128 is stored
         * as -128, and type & 0xFF gives 128 again.
         */
        public byte type;

        protected Action(int type) {
            this.type = (byte) type;
        }

        /**
         * Every action counts as valid unless a subclass overrides this.
         */
        public boolean isValid() {
            return true;
        }
    }

    public static abstract class BaseAction extends Action {
        protected BaseAction(int type) {
            super(type);
        }
    }

    public static abstract class ActionRecord extends BaseAction {
        protected ActionRecord(int type) {
            super(type);
        }
    }

    public static abstract class BaseContext extends ActionRecord {
        protected BaseContext(int type) {
            super(type);
        }
    }

    public static abstract class ActionValue extends BaseContext {
        protected ActionValue(int type) {
            super(type);
        }
    }

    /** A payload that can tell a device report from a reply. */
    public interface ReportingAction {
        boolean isReport();
    }

    /** Kind of value a value action sets. */
    public static class ActInfo {
        /**
         * CommValue is the only kind; Value.Kind.CommValue and Command.Type.CommValue refer to
         * this same constant.
         */
        public enum ActKind {
            CommValue
        }
    }

    public static class Value {
        public static class Kind {
            public static final ActInfo.ActKind CommValue = ActInfo.ActKind.CommValue;
        }
    }

    /** Power state payload: state 1 is on; a mask marks the outlets it sets (0 = all). */
    public static class PowerState extends Message2 {
        public byte state;
        public byte value;
        public byte mask;

        public PowerState(byte state, byte mask) {
            // state and value start equal and decodeBody sets both, but writing one field directly
            // does not change the other.
            this.state = this.value = state;
            this.mask = mask;
        }

        public boolean isOn() {
            // With no mask only state 1 counts as on; with a mask any nonzero state does. For
            // example, mask 6 with state 4 is on, while mask 0 with state 4 is not.
            return state == 1 || (mask != 0 && state != 0);
        }

        public PowerState toBody(boolean request) {
            // The same object serves as both request and reply body.
            return this;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeByte(state);
            // The mask byte is sent only when it is nonzero, so the payload is one byte for all
            // outlets and two when a mask is given.
            if (mask != 0) buf.writeByte(mask);
            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            // Reads only the state byte; mask keeps whatever it held before.
            state = value = buf.readByte(state);
            return this;
        }
    }

    public static class PowerAction extends ActionValue {
        public final PowerState power;
        /** The same state under the names other callers read. */
        public final PowerState state, params;

        public PowerAction(boolean on) {
            // true gives state 1 with mask 0, which means all outlets.
            this((byte) (on ? 1 : 0));
        }

        public PowerAction(byte state) {
            this(new PowerState(state, (byte) 0));
        }

        protected PowerAction(PowerState power) {
            super(0);
            // All three names point to one PowerState, so a change made through any of them shows
            // in the others.
            this.power = this.state = this.params = power;
        }
    }

    /** Sets the outlets in mask to the bits of set. */
    public static class MultiOnOff extends PowerAction {
        public MultiOnOff(int mask, int set) {
            // Bits of set outside mask are dropped, so mask 5 with set 7 gives state 5; only the
            // low eight bits of each fit the byte fields.
            super(new PowerState((byte) (set & mask), (byte) mask));
        }

        public MultiOnOff(int index, boolean on) {
            // Builds a one-bit mask: index 2 on gives mask 4 and state 4, and off gives mask 4 and
            // state 0. index must be 0 to 7 to fit, because index 8 narrows to mask 0.
            this(1 << index, on ? 1 << index : 0);
        }
    }

    public static class LevelAction extends ActionValue {
        public int level;

        public LevelAction(int level) {
            // Type 5, with the level carried as an int.
            super(5);
            this.level = level;
        }

        /**
         * Builds a new IntField on every call, so a later change to level reaches only fields made
         * after it.
         */
        public IntField intField() {
            IntField field = new IntField();
            field.value = level;
            return field;
        }
    }

    public static class ValueAction extends LevelAction {
        public final ActInfo.ActKind kind;

        public ValueAction(ActInfo.ActKind kind, long value) {
            // value is narrowed to int, so values outside the int range wrap; the type stays 5, as
            // for LevelAction.
            super((int) value);
            this.kind = kind;
        }
    }

    public static class ValueContext extends ValueAction {
        public ValueContext(ActInfo.ActKind kind, int value) {
            super(kind, value);
        }
    }

    /** Puts a group's short id into a group slot of the device; group 0 clears the slot. */
    public static class GroupAction extends ActionValue {
        public final short group;
        public final byte slot;

        public GroupAction(int group, int slot) {
            super(4);
            // group keeps its low 16 bits and slot its low 8; larger values wrap.
            this.group = (short) group;
            this.slot = (byte) slot;
        }

        public Message2 body() {
            return new Message2() {
                @Override
                public Message2 encodeBody(BufProcessor buf) {
                    // Three bytes: the slot first, then the group as a short.
                    buf.writeByte(slot).writeShort(group);
                    return this;
                }

                @Override
                public Message2 decodeBody(BufProcessor buf) {
                    // Nothing is read back, so decoding leaves this body unchanged.
                    return this;
                }
            };
        }
    }

    /** One-byte slot payload of scene recall and timers. */
    public static class Slot extends Message2 {
        public byte time;

        public Slot(int time) {
            // Keeps only the low 8 bits of the slot number.
            this.time = (byte) time;
        }

        public Slot toBody() {
            return this;
        }

        public Slot toBody(boolean request) {
            return this;
        }

        @Override
        public Message2 encodeBody(BufProcessor buf) {
            buf.writeByte(time);
            return this;
        }

        @Override
        public Message2 decodeBody(BufProcessor buf) {
            time = buf.readByte(time);
            return this;
        }
    }

    public static class SceneAction extends ActionValue {
        public final Slot scene;

        public SceneAction(int sceneSlot) {
            // Type 6, with the scene slot as a one-byte payload.
            super(6);
            scene = new Slot(sceneSlot);
        }
    }

    public static class TimerAction extends ActionValue {
        public final Slot timer;

        public TimerAction(int timerSlot) {
            // Type 7, with the timer slot as a one-byte payload.
            super(7);
            timer = new Slot(timerSlot);
        }
    }

    /** An action whose payload depends on the device it goes to. */
    public static abstract class DynamicAction extends ActionValue {
        protected DynamicAction() {
            // Type code 128, which Action stores as -128.
            super(128);
        }

        /**
         * Called with the target device to get that device's payload.
         */
        public abstract Transform resolve(Device device);
    }

    /** Changes a value by delta from what the device holds. */
    public static class DeltaAction extends DynamicAction {
        public final ActInfo.ActKind kind;
        public final long delta;

        public DeltaAction(ActInfo.ActKind kind, long delta) {
            this.kind = kind;
            this.delta = delta;
        }

        @Override
        public Transform resolve(Device device) {
            // The device is not consulted here: every device gets an IntField holding delta
            // narrowed to int.
            IntField field = new IntField();
            field.value = (int) delta;
            return field;
        }
    }

    /** A ready frame: kind selects the frame flag, packet is its body. */
    public static class Command extends ActionValue {
        public static class Type {
            public static final ActInfo.ActKind CommValue = ActInfo.ActKind.CommValue;
        }

        public final Message2.Frame frame;

        public Command(byte kind, byte[] packet) {
            // Type 15; the kind byte and packet go straight into a Message2.Frame, with both of
            // its boolean arguments true.
            super(15);
            frame = new Message2.Frame(kind, true, true, packet);
        }
    }

    /** A colour or white setting, or a program of such steps. */
    public static class RGBCWContext extends ActionValue {
        public static class Steps {
            public final List<RgbcwNode> points;

            Steps(List<RgbcwNode> points) {
                this.points = points;
            }
        }

        public final RgbcwProgram sequence;
        /** The steps of the sequence. */
        public final Steps color;

        public RGBCWContext(RgbcwProgram sequence) {
            super(3);
            this.sequence = sequence;
            // Steps wraps the program's own node list, so steps added later also show in
            // color.points.
            this.color = new Steps(sequence.nodes);
        }

        public RGBCWContext(Util.LightValue value) {
            this(value, false);
        }

        /** With fade set the light moves to the value in 0.3 s, otherwise at once. */
        public RGBCWContext(Util.LightValue value, boolean fade) {
            this(new RgbcwProgram(0));
            // Starts from an empty program, then adds one step with 0.3 or 0 seconds of fade and
            // no hold.
            addStep(value, fade ? 0.3 : 0.0, 0.0);
        }

        /** Brightness over the channels red, green, blue, cool, warm; mode and fade steps. */
        public RGBCWContext(double brightness, double[] channels, int mode, int step) {
            this(new RgbcwProgram(brightness, channels, mode, step));
        }

        private static RgbcwNode node(Util.LightValue value, double fade, double hold, RgbcwNode prev, int flags) {
            // A CoolWarm value becomes a white node; any other value is first converted to a
            // UIColor and becomes a colour node.
            if (value instanceof Util.CoolWarm)
                return new RgbcwNode((Util.CoolWarm) value, fade, hold, prev, flags);
            return new RgbcwNode(toColor(value), null, fade, hold, prev, flags);
        }

        private static Util.UIColor toColor(Util.LightValue value) {
            if (value instanceof Util.ColorAlpha)
                return new Util.UIColor(((Util.ColorAlpha) value).hue, 1.0, ((Util.ColorAlpha) value).alpha);
            if (value instanceof Util.XyColor) {
                // CIE xy at full luminance to sRGB
                double x = ((Util.XyColor) value).x, y = Math.max(((Util.XyColor) value).y, 1e-6);
                double X = x / y, Z = (1 - x - y) / y;
                // XYZ with Y = 1 multiplied by the sRGB matrix; for x = y = 1/3, X = Z = 1 gives
                // about 1.205, 0.948 and 0.909.
                double[] c = {3.2406 * X - 1.5372 - 0.4986 * Z, -0.9689 * X + 1.8758 + 0.0415 * Z,
                        0.0557 * X - 0.2040 + 1.0570 * Z};
                // Dividing by the largest channel, but never by less than 1, brings out-of-range
                // colours back into 0 to 1 and leaves in-range ones unscaled; negative channels
                // clip to 0. The example above becomes about 255, 200 and 192.
                double max = Math.max(1.0, Math.max(c[0], Math.max(c[1], c[2])));
                return new Util.UIColor((int) (255 * Math.max(0, c[0]) / max), (int) (255 * Math.max(0, c[1]) / max),
                        (int) (255 * Math.max(0, c[2]) / max));
            }
            // Any other LightValue type becomes black.
            return value instanceof Util.UIColor ? (Util.UIColor) value : new Util.UIColor(0, 0, 0);
        }

        public RGBCWContext addStep(Util.LightValue value, double fadeSeconds, double holdSeconds) {
            List<RgbcwNode> nodes = sequence.nodes;
            // Each new node is linked to the last one, or to null for the first step.
            RgbcwNode prev = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
            RgbcwNode next = node(value, fadeSeconds, holdSeconds, prev, sequence.flags);
            nodes.add(next);
            // applyScaleFlag gets the step's fade and hold times and the new node after it is
            // already in the list.
            sequence.applyScaleFlag(fadeSeconds, holdSeconds, next);
            return this;
        }

        public RGBCWContext setLoop(boolean loop) {
            // Looping is set through bit 3 of the program flags.
            sequence.setFlagBit3(loop);
            return this;
        }

        /**
         * Each row: hue, saturation, value, white tone, white brightness, fade seconds, hold seconds.
         */
        public static RGBCWContext fromSteps(double[][] steps) {
            RGBCWContext context = new RGBCWContext(new RgbcwProgram(0));
            // Each row needs at least seven numbers, or an ArrayIndexOutOfBoundsException is
            // thrown; an empty array gives an empty program.
            for (double[] s : steps) {
                List<RgbcwNode> nodes = context.sequence.nodes;
                RgbcwNode prev = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
                // Every row sets both a colour and a white value on its node, unlike addStep,
                // which sets one or the other.
                RgbcwNode next = new RgbcwNode(new Util.UIColor(s[0], s[1], s[2]), new Util.CoolWarm(s[3], s[4]),
                        s[5], s[6], prev, context.sequence.flags);
                nodes.add(next);
                context.sequence.applyScaleFlag(s[5], s[6], next);
            }
            return context;
        }

        public static RGBCWContext fromScene(double[][] steps) {
            // Same as fromSteps.
            return fromSteps(steps);
        }

        public static RGBCWContext create(double[][] steps, boolean loop) {
            // The loop flag is applied after all the steps are built.
            return fromSteps(steps).setLoop(loop);
        }
    }
}
