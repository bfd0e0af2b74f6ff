package oracle.sysman.da.common;

/**
 * Message ids that the DA classes log under.
 */
public enum DiagAssistMsgID
{
    ERROR,
    INFO
}
