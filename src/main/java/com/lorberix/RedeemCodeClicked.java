package com.lorberix;

/**
 * Fired when an invite code is submitted for redemption.
 */
public class RedeemCodeClicked {
    /**
     * The invite code to redeem; it can be replaced after construction.
     */
    private String mInviteCode;

    public RedeemCodeClicked(String inviteCode){
        setInviteCode(inviteCode);
    }

    public String getInviteCode(){
        return mInviteCode;
    }

    public void setInviteCode(String inviteCode){
        mInviteCode = inviteCode;
    }
}
