/*
 * Holds one workflow entry of four strings and converts arrays of entries to and from a single
 * text. Entries are joined with '¶', and within an entry the fields are joined with '|' in a fixed
 * order: flow name, trigger name, trigger value, active flow name.
 */
package de.velrovo.dropzone.workflow;

public class WorkflowData {

	public static WorkflowData[] fromString(String flowData) {
		// An empty input still yields one entry with all fields empty, because split returns a
		// one-element array.
		String[] lines = flowData.split("¶");
		WorkflowData[] result = new WorkflowData[lines.length];
		int pos = 0;
		for (String line : lines) {
			result[pos++] = new WorkflowData(line);
		}
		return result;
	}

	public static String toString(WorkflowData[] flowData) {
		StringBuilder buf = new StringBuilder();
		
		if (flowData != null) {
			for (WorkflowData flow : flowData) {
				String part = flow.toString();
				// skip empty
				if (!part.equals("|||")) {
					if (!buf.isEmpty()) {
						buf.append("¶");
					}
					buf.append(part);
				}
			}
		}

		return buf.toString();
	}
	
	private String flowName = "";
	private String triggerName = "";
	private String triggerValue = "";
	private String activeFlowName = "";
	
	public WorkflowData(String config) {
		// split drops trailing empty strings, so "a||" yields only ["a"]; the later fields then
		// keep their "" defaults.
		String[] parts = config.split("\\|");
		if (parts.length > 0) {
			flowName = parts[0];
			if (parts.length > 1) {
				triggerName = parts[1];
				if (parts.length > 2) {
					triggerValue = parts[2];
					if (parts.length > 3) {
						activeFlowName = parts[3];
					}
				}
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(100);
		buf.append(flowName);
		buf.append("|");
		buf.append(triggerName);
		buf.append("|");
		buf.append(triggerValue);
		buf.append("|");
		buf.append(activeFlowName);
		return buf.toString();
	}
	
	public String getFlowName() {
		return flowName;
	}

	public void setFlowName(String name) {
		flowName = name;
	}

	public String getTriggerName() {
		// A setter may store null; this getter returns it as an empty string instead.
		return triggerName == null ? "" : triggerName;
	}

	public void setTriggerName(String name) {
		triggerName = name;
	}

	public String getTriggerValue() {
		return triggerValue == null ? "" : triggerValue;
	}

	public void setTriggerValue(String value) {
		triggerValue = value;
	}
	
	public String getActiveFlowName() {
		return activeFlowName;
	}

	public void setActiveFlowName(String value) {
		activeFlowName = value;
	}
}
