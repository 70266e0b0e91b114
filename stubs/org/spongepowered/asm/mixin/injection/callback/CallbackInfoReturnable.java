package org.spongepowered.asm.mixin.injection.callback;

/** Stand-in for Mixin's CallbackInfoReturnable: the value the woven method returns. */
public class CallbackInfoReturnable<R> {
    private R returnValue;

    public CallbackInfoReturnable(R returnValue) {
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }

    /**
     * Only stores the value; in Mixin this also cancels the call.
     */
    public void setReturnValue(R returnValue) {
        this.returnValue = returnValue;
    }
}
