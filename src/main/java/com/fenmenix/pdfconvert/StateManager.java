package com.fenmenix.pdfconvert;

// Keeps a snapshot of a button's progress and enabled state
// so that it can be restored on a button later
class StateManager {
    private boolean mIsEnabled;
    private int mProgress;

    // Capture the button's current enabled state and progress
    public StateManager(CircularProgressButton button) {
        mIsEnabled = button.isEnabled();
        mProgress = button.getProgress();
    }

    // Save the progress state of the button
    public void saveProgress(CircularProgressButton button) {
        mProgress = button.getProgress();
    }

    // Return the saved enabled state
    public boolean isEnabled() {
        return mIsEnabled;
    }

    // Return the saved progress state
    public int getProgress() {
        return mProgress;
    }

    // Check the button's state against the saved one and restore it
    public void checkState(CircularProgressButton button) {
        // Handle progress change
        if (button.getProgress() != getProgress()) {
            button.setProgress(getProgress());
        } else
        // Handle enabled state
        if (button.isEnabled() != isEnabled()) {
            button.setEnabled(isEnabled());
        }
    }

}
