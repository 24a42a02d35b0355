/*
 * Wraps a java.sql.Time held in a persistent attribute so that each setter first reports the
 * attribute number as dirty to the owning state manager. clone and serialization both produce a
 * plain java.sql.Time, so copies carry no owner. disconnect clears the owner to stop further
 * reporting.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.spi.StateManager;

import java.io.ObjectStreamException;
import java.sql.Time;

public class TrackedSqlTime extends Time implements TrackedDate {

  private static final long serialVersionUID = 5951530002558342105L;

  private StateManager owner;
  private int absAttrNo;

  /**
   * With no owner the change is applied but not reported.
   */
  private void preWrite() {
    if (owner != null) {
      owner.markDirty(absAttrNo);
    }
  }

  public TrackedSqlTime(long time, StateManager owner, int absAttrNo) {
    super(time);
    this.owner = owner;
    this.absAttrNo = absAttrNo;
  }

  public void setYear(int year) {
    preWrite();
    super.setYear(year);
  }

  public void setMonth(int month) {
    preWrite();
    super.setMonth(month);
  }

  public void setDate(int date) {
    preWrite();
    super.setDate(date);
  }

  public void setHours(int hours) {
    preWrite();
    super.setHours(hours);
  }

  public void setMinutes(int minutes) {
    preWrite();
    super.setMinutes(minutes);
  }

  public void setSeconds(int seconds) {
    preWrite();
    super.setSeconds(seconds);
  }

  public void setTime(long time) {
    preWrite();
    super.setTime(time);
  }

  /**
   * The copy is untracked, so changing it never marks this owner's attribute dirty.
   */
  public Object clone() {
    return new Time(super.getTime());
  }

  public void disconnect() {
    owner = null;
  }

  private Object writeReplace() throws ObjectStreamException {
    return new Time(getTime());
  }

}
