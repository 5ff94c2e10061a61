/*
 * Posted each time the screensaver shows another image.
 */
package com.brilavia.common.events

class UpdateImage
