/*
 * Concrete launcher activity with all behavior inherited unchanged from Application.
 */
package com.tortarix.mobile;

public class TortarixMobile extends com.tortarix.mobile.Application{
}
