' Placeholder for the agent's file monitor script (not shipped in this repository).
