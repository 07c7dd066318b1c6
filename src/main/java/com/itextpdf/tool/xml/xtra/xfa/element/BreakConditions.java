package com.itextpdf.tool.xml.xtra.xfa.element;

import com.itextpdf.tool.xml.xtra.xfa.js.ScriptString;
import com.itextpdf.tool.xml.xtra.xfa.positioner.SubFormPositioner;

import java.util.Objects;

import org.mozilla.javascript.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A break before, after or on overflow of a subform: the target type (auto, contentArea, pageArea,
 * pageEven, pageOdd), the target, startNew and an optional script deciding whether it applies.
 */
public class BreakConditions {

    private static final Logger LOGGER = LoggerFactory.getLogger(BreakConditions.class);

    private final String subType;
    private final String type;
    private String target;
    private final boolean startNew;
    private final SubFormPositioner positioner;
    private final ScriptString script;

    public BreakConditions(String subType, String type, String target, Boolean startNew,
            SubFormPositioner positioner, ScriptString script) {
        this.subType = subType;
        this.type = type;
        this.target = target == null || target.trim().isEmpty() ? null : target.trim();
        this.startNew = startNew != null && startNew;
        this.positioner = positioner;
        this.script = script;
    }

    public BreakConditions(BreakConditions other, SubFormPositioner positioner) {
        this(other.subType, other.type, other.target, other.startNew, positioner, other.script);
    }

    /**
     * An "auto" break without a target never applies. Otherwise the script, when there is one,
     * decides; a failing script counts as false.
     */
    public boolean evaluate() {
        if ((type == null || "auto".equals(type)) && target == null && !startNew) {
            return false;
        }
        if (script == null || positioner == null) {
            return true;
        }
        try {
            Object result = positioner.evaluateScript(script);
            return result == null || Context.toBoolean(result);
        } catch (Exception e) {
            LOGGER.error("Break condition script failed", e);
            return false;
        }
    }

    public static boolean targetsEqual(BreakConditions a, BreakConditions b) {
        return Objects.equals(a.getTarget(), b.getTarget());
    }

    public String getSubType() {
        return subType;
    }

    public String getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public boolean getStartNew() {
        return startNew;
    }

    public SubFormPositioner getPositioner() {
        return positioner;
    }
}
