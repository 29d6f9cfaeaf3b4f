' Placeholder for the agent's folder monitor script (not shipped in this repository).
