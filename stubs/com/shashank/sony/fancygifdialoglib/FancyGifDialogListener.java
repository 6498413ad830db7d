// Stand-in for the FancyGifDialog library's listener, which no registry here serves.
package com.shashank.sony.fancygifdialoglib;

public interface FancyGifDialogListener {
    void OnClick();
}
