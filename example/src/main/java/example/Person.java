/*
 * JPA entity with a generated id and a name; toString prints "null ann" before saving.
 */
package example;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

@Entity
public class Person {
  @Id
  @GeneratedValue
  public Long id;
  public String name;

  protected Person() {
  }

  public Person(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return id + " " + name;
  }
}
