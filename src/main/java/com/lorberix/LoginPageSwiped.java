/*
 * Event holding a login page position, which setPosition can change after construction.
 */
package com.lorberix;

public class LoginPageSwiped{

    private int mPosition;

    public LoginPageSwiped(int position){
        setPosition(position);
    }

    public int getPosition(){
        return mPosition;
    }

    public void setPosition(int position){
        mPosition = position;
    }

}
