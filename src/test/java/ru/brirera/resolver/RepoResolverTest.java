/*
 * Spring Boot integration tests of RepoResolver covering generated getters, wrapper writes and
 * reads, the wrapper's error codes, and specification and paging queries. They also cover a plain
 * JpaRepository registered by hand and a repository built on a custom base class. The nested App
 * configuration splits repository scanning so that only NoteRepository gets DerivedBaseRepository.
 */
package ru.brirera.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.ComponentScan.Filter;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Import;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest(classes = RepoResolverTest.App.class)
@Transactional
class RepoResolverTest {
  @Autowired
  RepoResolver repoResolver;
  @Autowired
  ItemRepository itemRepository;
  @Autowired
  NoteRepository noteRepository;
  @Autowired
  PlainItemRepository plainItemRepository;

  @Test
  void generatesOneGetterPerResolveInterface() {
    assertSame(itemRepository, repoResolver.getItemRepository());
    // The class-level @Resolve on NotARepository must not yield a getter.
    assertThrows(NoSuchMethodException.class, () -> RepoResolver.class.getMethod("getNotARepository"));
  }

  @Test
  void resolvedWrapperWritesAndReads() {
    RepositoryWrapper<Item, Long> items = repoResolver.resolve(Item.class);
    Item ann = items.save(new Item("ann"));
    List<Item> others = items.saveAll(List.of(new Item("bob"), new Item("cy")));
    assertEquals("bob", items.findById(others.get(0).id).name);

    items.delete(ann);
    items.deleteAll(others);
    // After both deletes the wrapper reports a missing id as code 404 with the entity's simple
    // name in the message.
    ResolverException missing = assertThrows(ResolverException.class, () -> items.findById(ann.id));
    assertEquals(404, missing.getErrorCode());
    assertEquals("Item not found for ID: " + ann.id, missing.getMessage());
    // String has no registered repository, so resolving it is rejected.
    assertThrows(IllegalArgumentException.class, () -> repoResolver.resolve(String.class));
  }

  @Test
  void queriesPagesAndSpecifications() {
    RepositoryWrapper<Item, Long> items = repoResolver.resolve(Item.class);
    items.saveAll(List.of(new Item("ann"), new Item("bob"), new Item("ann")));
    Specification<Item> named = (root, query, cb) -> cb.equal(root.get("name"), "ann");

    // The total counts all three rows even though the page holds only two.
    assertEquals(3, items.findAll(PageRequest.of(0, 2)).getTotalElements());
    assertEquals(2, items.findAll(named).size());
    // The cast picks the Specification overload; a null specification matches all 3 rows.
    assertEquals(3, items.findAll((Specification<Item>) null).size());
    Page<Item> page = items.findAll(named, PageRequest.of(0, 1));
    // Two rows are named "ann", so a page of size 1 holds 1 element out of a total of 2.
    assertEquals(List.of(1, 2L), List.of(page.getNumberOfElements(), page.getTotalElements()));

    // Builds a helper by hand outside the Spring context, so only the repository registered next
    // is known to it.
    RepoResolverHelper plain = new RepoResolverHelper(null) {};
    plain.registerRepository(Item.class, plainItemRepository);
    RepositoryWrapper<Item, Long> plainItems = plain.resolve(Item.class);
    // PlainItemRepository does not extend JpaSpecificationExecutor, so the list query is expected
    // to fail with code 500, while the paged form throws UnsupportedOperationException.
    assertEquals(500, assertThrows(ResolverException.class, () -> plainItems.findAll(named)).getErrorCode());
    assertThrows(UnsupportedOperationException.class, () -> plainItems.findAll(named, Pageable.unpaged()));
  }

  @Test
  void resolvesRepositoryOnDerivedBaseClass() {
    // Unwraps the Spring Data proxy to check which base class backs the repository.
    assertInstanceOf(DerivedBaseRepository.class, AopProxyUtils.getSingletonTarget(noteRepository));
    RepositoryWrapper<Note, Long> notes = repoResolver.resolve(Note.class);
    Long id = notes.save(new Note()).id;
    assertEquals(id, notes.findById(id).id);
  }

  /**
   * Excludes NoteRepository from the default scan so that only DerivedBaseConfig defines it and it
   * is not registered twice.
   */
  @SpringBootApplication
  @EnableJpaRepositories(excludeFilters = @Filter(type = FilterType.ASSIGNABLE_TYPE, classes = NoteRepository.class))
  @Import(DerivedBaseConfig.class)
  static class App {
  }

  /**
   * Registers only NoteRepository, backed by DerivedBaseRepository instead of the default base
   * class.
   */
  @EnableJpaRepositories(repositoryBaseClass = DerivedBaseRepository.class,
          includeFilters = @Filter(type = FilterType.ASSIGNABLE_TYPE, classes = NoteRepository.class))
  static class DerivedBaseConfig {
  }
}

@Entity
class Item {
  @Id
  @GeneratedValue
  Long id;
  String name;

  /**
   * JPA needs this no-argument constructor to create instances when loading rows.
   */
  Item() {
  }

  Item(String name) {
    this.name = name;
  }
}

@Entity
class Note {
  @Id
  @GeneratedValue
  Long id;
}

@Resolve
interface ItemRepository extends BaseJpaRepository<Item, Long> {
}

@Resolve
interface NoteRepository extends BaseJpaRepository<Note, Long> {
}

// A mistake the processor skips with a warning: @Resolve belongs on interfaces.
@Resolve
class NotARepository {
}

interface PlainItemRepository extends JpaRepository<Item, Long> {
}

class DerivedBaseRepository<T, ID> extends SimpleJpaRepository<T, ID> {
  /**
   * Spring Data creates a custom repository base class through a constructor taking the entity
   * information and the EntityManager, so this signature is required.
   */
  DerivedBaseRepository(JpaEntityInformation<T, ?> entityInformation, EntityManager entityManager) {
    super(entityInformation, entityManager);
  }
}
