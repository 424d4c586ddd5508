/*
 * Holds the id of a circle as an idea bean whose UI type is the fixed value 6.
 */
package com.torbedor.iReader.idea.bean;


public class CircleItem implements IdeaBean {
   private String circleId;

   public CircleItem() {
   }

   @Override
   public int getUIType() {
      return 6;
   }

   public String getCircleId() {
      return this.circleId;
   }

   public void setCircleId(String circleId) {
      this.circleId = circleId;
   }
}
