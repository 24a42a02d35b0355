/*
 * Wraps a java.sql.Timestamp held in a persistent attribute so that each setter, including
 * setNanos, first reports the attribute number as dirty to the owning state manager. clone and
 * serialization both build a plain Timestamp with the same time and nanoseconds, so copies carry
 * no owner.
 */
package com.bralevo.jpa.core.tracked;

import com.bralevo.jpa.spi.StateManager;

import java.io.ObjectStreamException;
import java.sql.Timestamp;

public class TrackedSqlTimestamp extends Timestamp implements TrackedDate {

  private static final long serialVersionUID = 5951530002558342105L;

  private StateManager owner;
  private int absAttrNo;

  private void preWrite() {
    if (owner != null) {
      owner.markDirty(absAttrNo);
    }
  }

  public TrackedSqlTimestamp(long time, int nanos, StateManager owner,
      int absAttrNo) {
    super(time);
    // super.setNanos skips preWrite, so setting it during construction is not reported. It
    // replaces the fraction of a second that Timestamp(time) took from the milliseconds.
    super.setNanos(nanos);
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

  public void setNanos(int nanos) {
    preWrite();
    super.setNanos(nanos);
  }

  public Object clone() {
    Timestamp timestamp = new Timestamp(super.getTime());
    // Copied separately because the Timestamp(long) constructor keeps only millisecond precision.
    timestamp.setNanos(getNanos());
    return timestamp;
  }

  /**
   * Clearing the owner makes later setters change the value without reporting it.
   */
  public void disconnect() {
    owner = null;
  }

  private Object writeReplace() throws ObjectStreamException {
    Timestamp timestamp = new Timestamp(getTime());
    timestamp.setNanos(getNanos());
    return timestamp;
  }

}
